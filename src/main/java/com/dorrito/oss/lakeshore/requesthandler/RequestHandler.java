package com.dorrito.oss.lakeshore.requesthandler;

	/**
	 * A RequestHandler knows how to respond to a request.
     */
	public interface RequestHandler {

        /**
         * Carry out the handling of a {@link com.dorrito.oss.lakeshore.requesthandler.Request}.
         * 
         * @param request the parsed out Request
         */
		public void handleRequest(Request request);

	}
