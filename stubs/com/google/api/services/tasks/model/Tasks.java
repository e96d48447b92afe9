package com.google.api.services.tasks.model;

import java.util.List;

/** SKELETON */
public class Tasks {
	public List<Task> items;
}
