/*
 * Holds one page entry as the authorization lookups return it, with the page's code, name, URL,
 * module, order, page group and navigation case. The bean has no logic; every setter stores its
 * argument as given, null included.
 */
package com.ellavel.gen.sec.dto;

public class PageDto {
	
	/**
	 * Numeric fields start at 0L and text fields at the empty string, so a getter returns null
	 * only after a setter stored null.
	 */
	private Long pageCode = 0L;
	private String pageName = "";
	private String pageURL = "";
	private Long moduleCode = 0L;
	private Long pageOrder = 0L;
	private Long pageGrpCode = 0L;
	private String pageGrpName = "";
	private String pageNavCase = "";

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}

	public String getPageURL() {
		return pageURL;
	}

	public void setModuleCode(Long moduleCode) {
		this.moduleCode = moduleCode;
	}

	public Long getModuleCode() {
		return moduleCode;
	}

	public void setPageCode(Long pageCode) {
		this.pageCode = pageCode;
	}

	public Long getPageCode() {
		return pageCode;
	}

	public void setPageOrder(Long pageOrder) {
		this.pageOrder = pageOrder;
	}

	public Long getPageOrder() {
		return pageOrder;
	}

	public void setPageGrpCode(Long pageGrpCode) {
		this.pageGrpCode = pageGrpCode;
	}

	public Long getPageGrpCode() {
		return pageGrpCode;
	}

	public void setPageGrpName(String pageGrpName) {
		this.pageGrpName = pageGrpName;
	}

	public String getPageGrpName() {
		return pageGrpName;
	}

	public void setPageNavCase(String pageNavCase) {
		this.pageNavCase = pageNavCase;
	}

	public String getPageNavCase() {
		return pageNavCase;
	}
}
