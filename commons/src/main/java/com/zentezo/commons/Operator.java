/*
 * Classifies 11-digit mobile numbers by carrier with one regular expression per constant, and maps
 * carrier codes back to constants. get tests CM, CU, CT and CV in turn and falls back to CX;
 * isMobile counts only the first three as mobile numbers.
 */
package com.zentezo.commons;

public enum Operator{
	/**
	 * Each pattern requires exactly 11 digits starting with 1: "13912345678" matches here because
	 * "39" fits 3[4-9] and eight digits follow.
	 */
	CM("CM", "中国移动", "^1(3[4-9]|47|5[012789]|8[12378])[0-9]{8}$"),
	CU("CU", "中国联通", "^1(3[012]|45|5[56]|8[56])[0-9]{8}$"),
	CT("CT", "中国电信", "^1(33|53|8[019])[0-9]{8}$"),
	CV("CV", "虚拟运营","^1(1|2)[0-9]{9}$"),
	/**
	 * CX's code is "UNKNOWN", not "CX", and its empty pattern matches only the empty string.
	 */
	CX("UNKNOWN", "未知","");

	private String code;
	private String name;
	private String regExp;

	/**
	 * Null or non-matching input gives CX; the four patterns share no prefixes, so the test order
	 * does not change the result.
	 */
	public static Operator get(String mobile){
		if(CM.supported(mobile)){
			return CM;
		}else if(CU.supported(mobile)){
			return CU;
		}else if(CT.supported(mobile)){
			return CT;
		}else if(CV.supported(mobile)){
			return CV;
		}else{
			return CX;
		}
	}

	public static Operator parse(String o){
		if(o==null){
			return CX;
		}
		// Input is trimmed and upper-cased, so " cm " gives CM; "UNKNOWN" and any other code give
		// CX.
		o=o.trim().toUpperCase();

		if(CM.getCode().equals(o)){
			return CM;
		}else if(CU.getCode().equals(o)){
			return CU;
		}else if(CT.getCode().equals(o)){
			return CT;
		}else if(CV.getCode().equals(o)){
			return CV;
		}else{
			return CX;
		}
	}
	
	public static boolean isMobile(String str){
		Operator o = get(str);
		// Numbers that match only CV, such as "11123456789", are not counted as mobile numbers.
		if(o==CX || o==CV){
			return false;
		}
		return true;
	}

	private Operator(String c, String n, String re){
		code=c;
		name=n;
		regExp=re;
	}

	public String getCode(){
		return code;
	}

	public String getName(){
		return name;
	}

	public String getRegExp(){
		return regExp;
	}

	public boolean supported(String mobile){
		if(mobile==null){
			return false;
		}
		// String.matches needs the whole string to match, so "+8613912345678" or a number with
		// spaces is not supported.
		return mobile.matches(regExp);
	}

	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("@").append(getClass().getSimpleName()).append("{");
		sb.append("code:").append(code).append(",");
		sb.append("name:").append(name).append(",");
		sb.append("regExp:").append(regExp);
		sb.append("}");
		return sb.toString();
	}

}
