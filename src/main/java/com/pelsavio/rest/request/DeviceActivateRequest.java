package com.pelsavio.rest.request;

/**
 * Body of POST /api/deviceActivation; Gson writes the fields as JSON.
 */
public class DeviceActivateRequest {
	private String vid;
	private String lang;
	private String pid;
	private String uid;
	private String imei;
	private String brand;
	private String model;
	private String version;
	private String region;

	public void setVid(String vid) {
		this.vid = vid;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
