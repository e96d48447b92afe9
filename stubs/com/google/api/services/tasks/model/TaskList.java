package com.google.api.services.tasks.model;

/** SKELETON */
public class TaskList {
	public String id, title, etag, selfLink, updated;
}
