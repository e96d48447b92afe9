/* Stand-in: Google Tasks v1 list of tasks (2011 client). */
package com.google.api.services.tasks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public class Tasks extends GenericJson {
	@Key public List<Task> items;
}
