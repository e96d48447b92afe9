/* Stand-in: Google Tasks v1 TaskList resource (2011 client), the fields the app uses. */
package com.google.api.services.tasks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class TaskList extends GenericJson {
	@Key public String id;
	@Key public String etag;
	@Key public String title;
	@Key public String selfLink;
}
