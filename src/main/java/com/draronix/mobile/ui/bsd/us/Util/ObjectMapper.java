package com.draronix.mobile.ui.bsd.us.Util;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class ObjectMapper extends org.codehaus.jackson.map.ObjectMapper {
	@Override
	public <T> T readValue(String content, Class<T> valueType) throws JsonMappingException, JsonParseException, IOException {
		Object obj = super.readValue(content, valueType);
		if(obj instanceof BaseJSON){
			BaseJSON baseJSON = (BaseJSON)obj;
			// error codes reported by the backend in the response body
			if(baseJSON.getErrorCode().equals(BaseJSON.BACKEND_DOWN)){
				throw new IOException("backend is down");
			}else if(baseJSON.getErrorCode().equals(BaseJSON.SYSTEM_ERROR)){
				throw new IOException("system error");
			}else if(baseJSON.getErrorCode().equals(BaseJSON.APP_ERROR)){
				throw new IOException("app error");
			}
		}
		// Unchecked cast; super.readValue already returned an instance of valueType.
		return (T)obj;
	}
}
