/*
 * Supplies the user name and password that answer the local HTTP server's Basic challenge.
 */
package com.sybevik.lfeshell;

public interface HttpServerAuthSource {

		public String getUser();
		public String getPassword();
}
