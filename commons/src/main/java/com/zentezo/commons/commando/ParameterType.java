package com.zentezo.commons.commando;

/**
 * UNKOWN is the dispatch default; a request left at it gets a 406.
 */
public enum ParameterType {
	/** JSON */
	JSON,
	/** XML */
	XML,
	/** FORM */
	FORM,
	/** UNKOWN */
	UNKOWN;
}
