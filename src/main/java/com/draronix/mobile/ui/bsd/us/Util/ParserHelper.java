/*
 * Holds one shared instance of the package's ObjectMapper subclass, configured once to ignore
 * unknown JSON properties.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import org.codehaus.jackson.map.DeserializationConfig;

public class ParserHelper
{
	private static ObjectMapper objectMapper = new ObjectMapper();
	static{
		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	public static ObjectMapper getMapper(){
		return objectMapper;
	}
}
