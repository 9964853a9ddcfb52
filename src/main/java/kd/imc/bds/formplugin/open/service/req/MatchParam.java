/*
 * Holds a scanned bill number and its source as a plain mutable bean with getters and setters.
 */
package kd.imc.bds.formplugin.open.service.req;

public class MatchParam {

	private String scanBillNo;
	private String resource;
	
	public String getScanBillNo() {
		return scanBillNo;
	}
	public void setScanBillNo(String scanBillNo) {
		this.scanBillNo = scanBillNo;
	}
	
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
}
