package com.socialize.networks;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Socialize's PostData: the values of a post, which a listener may change before it goes, and where the shared entity lives. */
public class PostData {
	private final Map<String, Object> postValues = new HashMap<String, Object>();
	private final PropagationInfo propagationInfo;

	public static class PropagationInfo {
		private final String entityUrl;

		public PropagationInfo(String entityUrl) {
			this.entityUrl = entityUrl;
		}

		public String getEntityUrl() {
			return entityUrl;
		}
	}

	public PostData(String entityUrl) {
		propagationInfo = new PropagationInfo(entityUrl);
	}

	public Map<String, Object> getPostValues() {
		return postValues;
	}

	public PropagationInfo getPropagationInfo() {
		return propagationInfo;
	}
}
