/*
 * Holds a server result as code, message and data, where code starts at 1 so an untouched response
 * reads as a failure. The string constructor instead parses an XML reply and takes code and
 * message from the last result element it finds.
 */
package com.dorrodex.netapi;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class ApiResponse {
	public int code = 1;
	public String message;
	public String data;
	
	public ApiResponse(){
		code = 1;
		message = null;
	}
	
	public ApiResponse(String resp){
		if(resp==null || resp.length()==0) return;
		// Non-empty input starts at 1999, which is kept when no result element supplies a
		// non-empty code; null or empty input keeps 1.
		code = 1999;
		// 用Pull解析器解析XML
		String codeString=null,msgString=null;
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(resp);
		try {
			parser.setInput(reader);
			// 获得事件类型
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && parser.getName().equals("result")){
					codeString = parser.getAttributeValue(null, "code");
					msgString = parser.nextText();
				}
				eventType = parser.next();
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 校验结果 
		if(codeString!=null && codeString.length()>0){
			this.code = Integer.parseInt(codeString);
		}		
		// 解析结果 
		this.message = msgString;
	}
}
