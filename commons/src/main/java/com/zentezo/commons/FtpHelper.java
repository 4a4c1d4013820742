/*
 * Wraps one FTP client session with methods to list, download, upload, rename and delete remote
 * files. connect must run first: it creates the client, applies host, port, message listener,
 * control encoding and timeout, logs in, then sets transfer type and connect mode; close quits and
 * drops the client. Failures in connect, getFileList and close are rethrown as errors from
 * Errors.clone, while transfer, rename and delete failures are logged and reported as false.
 */
package com.zentezo.commons;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpHelper implements Closeable{
	private static Logger log = LoggerFactory.getLogger(FtpHelper.class);
	/*FTP服务的地址*/
	private String host;
	/*FTP服务的的登陆用户名*/
	private String user;
	/*FTP服务的密码*/
	private String password;
	/*连接模式: PASV或ACTIVE*/
	private String connectMode;
	/*传输模式: BINARY或ASCII*/
	private String transferType;
	/*为请求到连接的毫秒数*/
	private int timeout;
	/*FTP服务器的端口*/
	private int port;

	/**
	 * Manual check that connects, prints the listing of "/" and closes; connection details come
	 * from the ftp.host, ftp.port, ftp.user and ftp.password system properties, with built-in
	 * defaults.
	 */
	public static void main(String[] args) {
		FtpHelper ftp = new FtpHelper(System.getProperty("ftp.host","203.0.113.61"),Integer.getInteger("ftp.port",21),System.getProperty("ftp.user","ftp_user"),System.getProperty("ftp.password","ftp_password"));
		ftp.connect();
		String[] list = ftp.getFileList("/");
		for (String l : list){
			System.out.println(l);
		}
		ftp.close();
	}


	/**
	 * Null until connect and again after a successful close; methods called in either state reach
	 * their error path.
	 */
	private FTPClient ftp = null;
	public FtpHelper(String host,int port,String user,String password, String connectMode,String transferType, int timeout){
		this.host=host;
		this.port=port;
		this.user=user;
		this.password=password;
		this.connectMode=connectMode;
		this.transferType=transferType;
		this.timeout=timeout;
	}

	public FtpHelper(String host,int port,String user,String password){
		// Defaults to passive mode, binary transfers and a 10000 ms timeout.
		this(host,port,user,password,"PASV","BINARY",10000);
	}
	
	public String[] getFileList(String directory){
		String[] filesName = new String[]{};
		try{
			// chdir changes the session's working directory, which stays in effect for later calls
			// that use relative names, such as download(Map).
			ftp.chdir(directory);
			filesName = ftp.dir();
		} catch (Exception ex){
			throw Errors.clone(Errors.E119,ex);
		}
		return filesName;
	}
	
	public boolean download(String localPath, String remoteFile, String remoteDir){
		try{
			ftp.chdir(remoteDir);
			// localPath is the local destination file; remoteFile is resolved inside remoteDir.
			ftp.get(localPath, remoteFile);
		}catch(FTPException ex){
			log.error("reply code is:" + ex.getReplyCode());
			log.error("[FTP配置]从FTP下载文件操作出错", ex);
			return false;
		} catch (Exception ex){
			log.error("[FTP配置]从FTP下载文件操作出错", ex);
			return false;
		}
		return true;
		
	}
	
	/**
	 * 下载远程路径上的文件
	 * @param map map对象, key：服务器上的文件名称， value：本地的文件名称
	 * @return
	 */
	public boolean download(Map<String, String> map){
		try {
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()){
				String remoteFile = iter.next();
				String localPath = map.get(remoteFile);
				try{
					ftp.get(localPath, remoteFile);
				}catch(FTPException ex){
					log.error("[FTP配置]FTP批量下载文件操作出错, 文件名称=[{}]", remoteFile, ex);
				}
			}
		} catch (Exception e) {
			log.error("[FTP配置]从FTP批量下载文件操作出错：", e);
			return false;
		}
		return true;
	}

	public boolean rename(String from ,String to){
		try{
			ftp.rename(from, to);
			return true;
		}catch(Exception ex){
			log.error("[FTP重命名]操作出错：", ex);
			return false;
		}
	}
	
	public boolean delete(String remoteDir, String remoteFile){
		try {
			ftp.chdir(remoteDir);
			ftp.delete(remoteFile);
			return true;
		} catch (Exception ex) {
			log.error("[FTP删除文件]操作出错：", ex);
			return false;
		}
	}
	
	public boolean upload(List<String> fileList, String directory, String localPath){
		try{
			// Each file re-enters the directory, creating it when chdir fails with an
			// FTPException; per-file errors are logged and skipped, so the result is true unless
			// the loop itself throws.
			for (Object oList : fileList){
				String fileName = oList.toString();
				try{
					try{
						ftp.chdir(directory);// 改变工作路径
					} catch (FTPException e1){
						log.error("[FTP配置]文件目录不存在：", e1);
						log.info("[FTP配置]创建文件目录[{}]",directory);
						ftp.mkdir(directory);// 目录不存在则创建目录
						ftp.chdir(directory);// 改变工作路径
					}
					// Plain concatenation: localPath "/data/out/" with "a.txt" gives
					// "/data/out/a.txt", so localPath needs its trailing separator.
					String path = localPath + fileName;
					ftp.put(path, fileName);
				} catch (Exception e2){
					log.error("[FTP配置]批量上传文件至FTP操作出错，文件名称=[{}]", fileName, e2);
				}
			}
		} catch (Exception ex){
			log.error("[FTP配置]批量上传文件至ftp异常：",ex);
			return false;
		}
		return true;
		
	}

	/**
	 * 
	 * @param localFile 本地文件全路径
	 * @param fileName 上传到远端的文件名称
	 * @param directory  远端要存放的文件夹名称
	 * @return
	 */
	public boolean upload(String localFile, String fileName, String directory){
		try{
			try{
				ftp.chdir(directory);// 改变工作路径
			}catch(FTPException iex){
				log.error("[FTP配置]文件目录不存在：", iex);
				log.info("[FTP配置]创建文件目录[{}]",directory);
				ftp.mkdir(directory);// 目录不存在则创建目录
				ftp.chdir(directory);// 改变工作路径
			}
			
			ftp.put(localFile, fileName);
			
			return true;
		}catch(Exception ex){
			log.error("[FTP配置]上传文件至FTP操作出错：", ex);
			return false;
		}
		
	}
	
	@Override
	public void close(){
		try{
			ftp.quit();
			// Only reached when quit succeeds; if it fails, the client stays set and E121 is
			// thrown.
			ftp = null;
		}catch(Exception ex){
			throw Errors.clone(Errors.E121,ex);
		}
	}

	public boolean connect(){
		ftp=new FTPClient();
		try{
			ftp.setRemoteHost(host);
			ftp.setRemotePort(port);
			
			FTPMessageCollector listener = new FTPMessageCollector();
			ftp.setMessageListener(listener);
			// Commands and file names on the control channel use GBK here; connect(String) lets
			// the caller choose the encoding.
			ftp.setControlEncoding("GBK");
			
			ftp.setTimeout(timeout);
			
			ftp.connect();
			ftp.login(user, password);
			// Any transferType other than "ASCII" (in any case) becomes BINARY, and any
			// connectMode other than "ACTIVE" becomes PASV; both are set only after login.
			ftp.setType(transferType.equalsIgnoreCase("ASCII")?FTPTransferType.ASCII:FTPTransferType.BINARY);
			ftp.setConnectMode(connectMode.equalsIgnoreCase("ACTIVE")?FTPConnectMode.ACTIVE:FTPConnectMode.PASV);
			return true;
		}catch(Exception ex){
			// Quit so that a connection whose login or setup failed does not stay open.
			try{
				// Errors from quit are ignored so that E120 carries the original failure.
				ftp.quit();
			}catch(Exception qex){
			}
			throw Errors.clone(Errors.E120,ex);
		}
	}
	
	public boolean connect(String controlEncoding){
		ftp=new FTPClient();
		try{
			ftp.setRemoteHost(host);
			ftp.setRemotePort(port);
			
			FTPMessageCollector listener = new FTPMessageCollector();
			ftp.setMessageListener(listener);
			// Identical to connect() apart from this caller-supplied encoding.
			ftp.setControlEncoding(controlEncoding);
			
			ftp.setTimeout(timeout);
			
			ftp.connect();
			ftp.login(user, password);
			ftp.setType(transferType.equalsIgnoreCase("ASCII")?FTPTransferType.ASCII:FTPTransferType.BINARY);
			ftp.setConnectMode(connectMode.equalsIgnoreCase("ACTIVE")?FTPConnectMode.ACTIVE:FTPConnectMode.PASV);
			return true;
		}catch(Exception ex){
			// Quit so that a connection whose login or setup failed does not stay open.
			try{
				ftp.quit();
			}catch(Exception qex){
			}
			throw Errors.clone(Errors.E120,ex);
		}
	}
}
