/* Stand-in: Google Tasks v1 Task resource (2011 client), the fields the app uses. */
package com.google.api.services.tasks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class Task extends GenericJson {
	@Key public String id;
	@Key public String etag;
	@Key public String title;
	@Key public String updated;
	@Key public String selfLink;
	@Key public String parent;
	@Key public String position;
	@Key public String notes;
	@Key public String status;
	@Key public String due;
	@Key public String completed;
	@Key public Boolean deleted;
	@Key public Boolean hidden;
}
