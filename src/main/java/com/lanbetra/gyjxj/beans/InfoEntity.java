package com.lanbetra.gyjxj.beans;

import java.util.List;

/**
 * 信息(公告、工作动态、安全出行)实体, 由 Gson 按字段名从 JSON 映射
 */
public class InfoEntity {
	private int contentId;
	private int contentType;
	private String title;
	private String content;
	private String publicTime;
	private String url;
	private boolean hasNextPage;
	// 附件列表
	private List<AttachMent> atts;

	public int getContentId() {
		return contentId;
	}

	public int getContentType() {
		return contentType;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getPublicTime() {
		return publicTime;
	}

	public String getUrl() {
		return url;
	}

	public boolean getHasNextPage() {
		return hasNextPage;
	}

	public List<AttachMent> getAtts() {
		return atts;
	}
}
