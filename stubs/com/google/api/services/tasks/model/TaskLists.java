package com.google.api.services.tasks.model;

import java.util.List;

/** SKELETON */
public class TaskLists {
	public List<TaskList> items;
}
