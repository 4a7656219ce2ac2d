/*
 * Plain Serializable holder for one item's link, title, image and duration, so an instance can be
 * written whole to an object stream.
 */
package com.velsator;

import java.io.Serializable;

public class CurrentPlayListBean implements Serializable {

	private String link;
	private String title;
	private String image;
	/**
	 * The duration is held as a number and as text; nothing here keeps the two in step.
	 */
	private long audio_duration;
	private String audio_total_duration;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setAudio_duration(long audio_duration) {
		this.audio_duration = audio_duration;
	}

	public void setAudio_total_duration(String audio_total_duration) {
		this.audio_total_duration = audio_total_duration;
	}
}
