/*
 * Holds one message template: a body with literal key names as placeholders, the comma-separated
 * keys to fill, a message type and an SMS code. createMsg turns a parameter object into message
 * text by substituting each key with its value.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

public class MsgTemplate {

	private String msgType;
	
	private String msgBody;
	
	private String referKey;
	
	private String smscode;
	
	public MsgTemplate(String msgType,String msgBody, String referKey,String smscode) {
		this.msgType = msgType;
		this.msgBody = msgBody;
		this.referKey = referKey;
		this.smscode = smscode;
	}
	
	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgBody() {
		return msgBody;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

	public String getReferKey() {
		return referKey;
	}

	public void setReferKey(String referKey) {
		this.referKey = referKey;
	}

	public String getSmscode() {
		return smscode;
	}

	public void setSmscode(String smscode) {
		this.smscode = smscode;
	}

	

	/**
	 * Each key from referKey is replaced literally, at every place it occurs, by the parameter of
	 * the same name, or by an empty string if that parameter is absent. For example, body
	 * "recName|machineNo|docBoxCode" with recName=A and machineNo=M1 gives "A|M1|".
	 */
	public String createMsg(JSONObject param) {
		String[] split = referKey.split(",");
		String msg = msgBody;
		for(String key : split) {
			msg = msg.replace(key, StringUtils.defaultString(param.getString(key)));
		}
		return msg;
	}
	
}
