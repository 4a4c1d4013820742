/*
 * Loads key=value settings from local files, classpath resources, jar entries, HTTP responses and
 * a JSON "paas:" endpoint, and merges them into one shared Properties object and into JVM system
 * properties. The put methods overwrite existing keys, while putIfAbsent keeps values already set
 * in either place. reload adds locations to a shared set and starts a task on a single-thread
 * executor that re-puts every known location, then reschedules itself after the current interval
 * even when a load fails. Each load through loadFrom(String) also adds its location to that set,
 * so a location used once by put or putIfAbsent is re-read by any later reload task.
 */
package com.zentezo.commons;

import com.zentezo.commons.util.CloseUtil;
import com.zentezo.commons.util.JsonUtil;
import com.zentezo.commons.util.ThreadPoolUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncodedPropertyHelper {
	private static final Logger logger=LoggerFactory.getLogger(EncodedPropertyHelper.class);

	/**
	 * One thread shared by every instance, so all reload tasks run on it one at a time.
	 */
	private static ScheduledExecutorService service=ThreadPoolUtil.newScheduledExecutorService(1,"EPH-Reload");
	/**
	 * Created on the first getInstance call; reload(String) replaces it with the instance it was
	 * called on.
	 */
	private static EncodedPropertyHelper instance;

	public static EncodedPropertyHelper getInstance(){
		if(instance==null){
			instance=new EncodedPropertyHelper();
		}
		return instance;
	}

	
	/**
	 * Merged values; null until the first put or putIfAbsent call, so getProp returns null before
	 * then.
	 */
	private Properties prop;

	/**
	 * Every location loaded or registered so far; a CopyOnWriteArraySet lets the reload task
	 * iterate it while other calls add to it.
	 */
	private Set<String> locations;
	/**
	 * Default reload period of 300,000 ms (five minutes); reload(List,long) only replaces it with
	 * values of at least 5000 ms.
	 */
	private long interval=5*60*1000;
	
	/**
	 * The urls are merged first, with a later url winning on a duplicate key, and the result is
	 * then applied without overwriting.
	 */
	public void putIfAbsent(List<String> urls){
		Properties p=loadFrom(urls);
		putIfAbsent(p);
		
	}

	public void putIfAbsent(String url){
		Properties p=loadFrom(url);
		putIfAbsent(p);
	}


	
	public void putIfAbsent(Properties p){
		if(prop==null){
			prop=new Properties();
		}
		if(p != null&&p.size()>0){
			for(Map.Entry e:p.entrySet()){
				String k=(String)e.getKey();
				String v=(String)e.getValue();
				// The two checks are independent: a key already in prop is kept there, yet the
				// system property is still set if it is absent, and the reverse.
				String pv=(String)prop.get(k);
				if(pv==null){
					prop.setProperty(k, v);
					logger.debug("set prop k:{}, v:{}",k,v);
				}
				String ov=System.getProperty(k);
				if(ov==null){
					System.setProperty(k, v);
					logger.info("set system property k:{}, v:{}",k,v);
				}

			}
		}
	}
	
	/**
	 * The reload task calls this with the whole location set.
	 */
	public void put(Collection<String> urls){
		Properties p=loadFrom(urls);
		put(p);
		
	}

	public void put(String url){
		Properties p=loadFrom(url);
		put(p);
	}

	/**
	 * Overwrites both prop and the system property for every key; a null or empty p only ensures
	 * prop exists.
	 */
	public void put(Properties p){
		if(prop==null){
			prop=new Properties();
		}
		if(p != null&&p.size()>0){
			for(Map.Entry e:p.entrySet()){
				String k=(String)e.getKey();
				String v=(String)e.getValue();
				prop.setProperty(k, v);
				System.setProperty(k, v);
			}
		}
	}
	
	/**
	 * 设置URL 重加载TASK
	 * @param url
	 */
	public void reload(String url){
		List<String> urls=new ArrayList<String>();
		urls.add(url);
		reload(urls);
		instance=this;//reload后更改静态实例
	}

	/**
	 * 设置多个URL 重加载TASK
	 * @param urls
	 */
	public void reload(List<String> urls){
		reload(urls,interval);
	}

	/**
	 * 设置多个URL 重加载TASK
	 * @param urls
	 * @param millis
	 */
	public void reload(List<String> urls, long millis){
		if(locations==null){
			locations=new CopyOnWriteArraySet<String>();
		}
		if(urls != null){
			locations.addAll(urls);
		}
		// Example: reload(urls, 1000) keeps the current interval, while reload(urls, 60000) sets
		// one minute; the field is shared, so tasks already scheduled also pick up the new value
		// on their next reschedule.
		if(millis>=5000){
			interval=millis;
		}

		// Each reload call starts its own self-rescheduling chain, and every chain loads the whole
		// location set.
		Runnable task=new Runnable(){
			@Override
			public void run(){
				try{
					put(locations);//失败不影响service
				}catch(Exception ex){
					logger.warn("reload locations[{}] error:{}",locations,ex.getMessage());
				}finally{//finally保证service
					// Errors for single locations are already caught inside loadFrom, so this
					// catch and the finally mainly keep the chain alive.
					service.schedule(this, interval, TimeUnit.MILLISECONDS);
				}
			}
		};
		// The first run happens on the caller's thread, so the values are loaded before reload
		// returns; later runs happen on the executor thread.
		task.run();//首次信息加载
	}
	
	
	/**
	 * Locations are loaded in iteration order and a later location overrides an earlier one:
	 * a.properties with x=1 then b.properties with x=2 gives x=2. The result is never null, only
	 * possibly empty.
	 */
	private Properties loadFrom(Collection<String> urls){
		Properties op=new Properties();
		if(urls != null&&urls.size()>0){
			for(String i:urls){
				try{
					Properties p=loadFrom(i);
					if(p != null&&p.size()>0){
						for(Map.Entry e:p.entrySet()){
							String k=(String)e.getKey();
							String v=(String)e.getValue();
							op.setProperty(k, v);
							logger.debug("set property k:{}, v:{}",k,v);
						}
					}
				}catch(Exception ex){
					logger.warn("config error with location:{}, ex:{}",i,ex.getMessage());
				}
			}
		}
		return op;
	}


	/**
	 * 1.File 	:/xxxx/abc.properties
	 * 2.Classpath	:
	 *   	classpath:ID/abc.porperties
	 * 3.URL 	: 
	 * 		http://xxxx
	 * 		jar:file:/xxxx/!/META-INF/xxx.properties
	 * 		http:xxxx?k=v&k2=v2
	 *   
	 * @param url
	 * @return
	 */
	private Properties loadFrom(String url){
		// Registering here is what makes locations given to put or putIfAbsent part of the reload
		// set.
		if(locations==null){
			locations=new CopyOnWriteArraySet<String>();
		}
		locations.add(url);
		
		Properties p=new Properties();
		FileReader fr=null;
		StringReader sr=null;
		LineNumberReader lnr=null;
		InputStreamReader ir=null;
		FileInputStream fin=null;
		try{
			if(url != null){
				File file=new File(url);
				// Forms are tried in this order: an existing regular file, a "/" resource relative
				// to this class, "classpath:", "classpath*:", "paas:", then a parsed URL;
				// "/etc/app.properties" is read from disk if it exists and otherwise tried as a
				// resource.
				if(file.exists()&&file.isFile()){
					// FileReader decodes with the platform default charset, while the resource
					// branches decode as UTF-8.
					fr=new FileReader(url);
					lnr=new LineNumberReader(fr);
				}else if(url.startsWith("/")){
					// A missing resource gives a null stream, the reader constructor throws, and
					// the outer catch logs and returns the empty p.
					ir=new InputStreamReader(getClass().getResourceAsStream(url),"utf-8");
					lnr=new LineNumberReader(ir);
				}else if(url.startsWith("classpath:")){
					try{
						String loc=url.substring("classpath:".length());
						ir=new InputStreamReader(getClass().getClassLoader().getResourceAsStream(loc),"utf-8");
						lnr=new LineNumberReader(ir);
					}catch(Exception ex){
						logger.warn("force classpath to properties error:{}",ex.getMessage());
					}
				}else if(url.startsWith("classpath*:")){
					try{
						String loc=url.substring("classpath*:".length());
						// getResources can return the same path from several jars; each match is
						// parsed into the same p, so later matches overwrite earlier keys, and lnr
						// stays null so the shared read below does nothing.
						Enumeration<URL> resourceUrls = getClass().getClassLoader().getResources(loc);
						if(resourceUrls.hasMoreElements()){
							while(resourceUrls.hasMoreElements()){//可能是jar中的多个properties文件
								try{
									URL u=resourceUrls.nextElement();
									URLConnection con=u.openConnection();
									con.setUseCaches(false);
									InputStreamReader iisr=new InputStreamReader(con.getInputStream(),"utf-8");
									LineNumberReader ilnr=new LineNumberReader(iisr);
									// That helper closes the reader it is given.
									loadFrom(p ,ilnr);//含close
								}catch(Exception iex){
									logger.warn("force URL@classpath* to properties error:{}",iex.getMessage());
								}			
							}
						}else{
							logger.debug("force classpath* not found:{}",loc);
						}
					}catch(Exception ex){
						logger.warn("force classpath* to properties error:{}",ex.getMessage());
					}			
				
				}else if(url.startsWith("paas:")){
					logger.info("paas:{}",url);
					try{
						String remoteUrl=url.substring("paas:".length());
						// The response must be a JSON object whose "items" list holds maps with
						// "k" and "v", e.g. {"items":[{"k":"a","v":"1"}]} gives a=1; these entries
						// skip the line parser and its 1024-character limit.
						String rtv=HttpClientHelper.getInstance().get(remoteUrl);
						Map json=JsonUtil.toBean(rtv, Map.class);
						List<Map<String,String>> items=(List)json.get("items");
						if(items != null){
							for(Map<String,String> i :items){
								String k=i.get("k");
								String v=i.get("v");
								p.put(k, v);
							}
						}
					}catch(Exception ex){
						logger.warn("force pass* to properties error:{}",ex.getMessage());
					}	
				}else{
					try{
						URL u=new URL(url);
						// The protocol must equal "http" exactly; other schemes that URL accepts
						// reach the final not-found branch.
						if("http".equals(u.getProtocol())){
							String res=HttpClientHelper.getInstance().get(url);
							sr=new StringReader(res);
							lnr=new LineNumberReader(sr);
							
						}else if("file".equals(u.getProtocol())){
							File uf=new File(u.getPath());
							fin=new FileInputStream(uf);
							ir=new InputStreamReader(fin);
							lnr=new LineNumberReader(ir);
						}else if("jar".equals(u.getProtocol())){
							// For "jar:file:/opt/a.jar!/META-INF/x.properties", getPath gives
							// "file:/opt/a.jar!/META-INF/x.properties"; the split yields
							// "file:/opt/a.jar" and "/META-INF/x.properties", substring(5) drops
							// "file:" and substring(1) drops the entry's leading slash.
							String[] info=u.getPath().split("\\!");
							File f=new File(info[0].substring(5));
							JarFile jf=null;
							try{
								jf=new JarFile(f,false,ZipFile.OPEN_READ);
								ZipEntry ze=jf.getEntry(info[1].substring(1));
								ir=new InputStreamReader(jf.getInputStream(ze),"utf-8");
								lnr=new LineNumberReader(ir);
								loadFrom(p, lnr);//JarFile关闭前读取
								// Clearing lnr stops the shared read below and the finally block
								// from touching the reader that was already consumed and closed.
								lnr=null;
							}catch(Exception iex){
								logger.warn("JAR to properties error:{}",iex.getMessage());
							}finally{
								if(jf != null){
									try{
										jf.close();
									}catch(IOException e){
									}
								}
							}
						}else{
							logger.warn("not found:{}",url);
						}
					}catch(Exception ex){
						// A string with no scheme, such as "conf/app.properties", makes new URL
						// throw, so it is retried as a class loader resource path.
						logger.warn("URL to properties error:{}",ex.getMessage());
						try{
							ir=new InputStreamReader(getClass().getClassLoader().getResourceAsStream(url),"utf-8");
							lnr=new LineNumberReader(ir);
						}catch(Throwable thr){
							logger.warn("default classpath to properties error:{}",thr.getMessage());
						}
					}
				}
				// Single parse point for every branch that left lnr set; a null lnr is only
				// logged.
				loadFrom(p, lnr);
			}
		}catch(Exception ex){
			logger.warn("load URL[{}] for properties fail",url);
		}finally{
			CloseUtil.closeSilently(lnr);
			CloseUtil.closeSilently(ir);
			CloseUtil.closeSilently(sr);
			CloseUtil.closeSilently(fr);
			CloseUtil.closeSilently(fin);
		}
		logger.debug("load properties:{}", p);
		return p;
	}
	
	/**
	 * Each line is trimmed, lines starting with "#" are skipped, and the split is at the first "="
	 * with a key needed before it: "  a = b=c " gives a -> "b=c", while "=x" and lines without "="
	 * are ignored. A key or value longer than 1024 characters drops the line with a warning, and
	 * lnr is always closed at the end.
	 */
	private void loadFrom(Properties prop, LineNumberReader lnr){
		if(lnr != null && prop != null){
			try{
				String line=null;
				while((line=lnr.readLine()) != null){
					try{
						line=line.trim();
						if(line.startsWith("#")){
							continue;
						}
						int s=line.indexOf('=');
						if(s>0){
							String k=line.substring(0, s).trim();
							String v=line.substring(s+1).trim();
							/*key和value限制1024长度 */
							if(k.length()<=1024 && v.length()<=1024){
								prop.put(k, v);
							}
							if(k.length()>1024){
								logger.warn("property deprecated big key[1024bytes] k:{}, v:{}",k,v);
							}
							if(v.length()>1024){
								logger.warn("property deprecated big value[1024bytes] k:{}, v:{}",k,v);
							}
						}
					}catch(Exception iex){
						logger.warn("config lnr[{}] error:{}",lnr,iex.getMessage());
					}
				}
			}catch(Exception ex){
				logger.warn("load Reader to properties error:{}",ex.getMessage());
			}finally{
				CloseUtil.closeSilently(lnr);
			}
		}else{
			logger.debug("reader[{}] or prop[{}]  is null",lnr,prop);
		}
	}

	/**
	 * Returns the live shared object, which later put calls and reload runs keep changing.
	 */
	public Properties getProp(){
		return prop;
	}

	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("@").append(getClass().getSimpleName()).append("{");
		sb.append("locations:").append(locations).append(",");
		sb.append("prop:").append(prop);
		sb.append("}");
		return sb.toString();
	}

}
