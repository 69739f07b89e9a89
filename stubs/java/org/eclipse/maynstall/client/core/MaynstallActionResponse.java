/*
 * Stand-in for the Maynstall client library's action response, which cannot be had here: the
 * server's answer to one MaynstallActionRequest, as a DOM element.
 */
package org.eclipse.maynstall.client.core;

import org.w3c.dom.Element;

public class MaynstallActionResponse {

	private final Element responseData;

	MaynstallActionResponse(Element responseData) {
		this.responseData = responseData;
	}

	public Element getResponseData() {
		return responseData;
	}
}
