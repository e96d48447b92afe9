package com.google.api.services.tasks.model;

/** SKELETON */
public class Task {
	public String id, title, etag, selfLink, updated, status, parent, completed, due, notes, position;
	public Boolean deleted, hidden;
}
