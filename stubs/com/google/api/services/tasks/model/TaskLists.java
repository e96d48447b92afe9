/* Stand-in: Google Tasks v1 list of task lists (2011 client). */
package com.google.api.services.tasks.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public class TaskLists extends GenericJson {
	@Key public List<TaskList> items;
}
