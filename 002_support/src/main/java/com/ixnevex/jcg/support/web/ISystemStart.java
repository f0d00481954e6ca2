/*
 * Declares lifecycle hooks: receive the servlet context, then init and destory.
 */
package com.ixnevex.jcg.support.web;

import javax.servlet.ServletContext;

public interface ISystemStart {
	public void setServletContext(ServletContext ctx);

	public void init();

	public void destory();
}
