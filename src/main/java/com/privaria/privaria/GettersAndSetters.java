/*
 * A plain holder whose setters fill package-private fields that the list adapters then read
 * directly, as SearchContact's adapter does with name and contactString.
 */
package com.privaria.privaria;

/**
 * Row model shared by every list: num picks the row layout, the other fields hold what the row
 * shows or passes on.
 */
public class GettersAndSetters {
	/**
	 * num decides which row layout an adapter uses; the other ints are set by the screens that
	 * build the rows.
	 */
	int num, clickType, deviceType, id;
	String name, title, content, contactString, device_id, device_name,
			device_number, devType, host, status, time, updated;
	/**
	 * Only selected has a getter; active is written by its setter and otherwise read straight from
	 * the field.
	 */
	boolean selected, active;

	public void setNum(int num) {
		this.num = num;
	}

	public void setClickType(int clickType) {
		this.clickType = clickType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContactString(String contactString) {
		this.contactString = contactString;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	public void setDevice_number(String device_number) {
		this.device_number = device_number;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
