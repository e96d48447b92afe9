package com.google.api.services.tasks;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;

/** SKELETON */
public class Tasks extends ApiClient {
	public static class RemoteRequest {
	}

	public static class Call<T> extends RemoteRequest {
		public T execute() throws IOException {
			return null;
		}
	}

	public final TasklistsOperations tasklists = new TasklistsOperations();
	public final TasksOperations tasks = new TasksOperations();

	public Tasks(HttpTransport transport, HttpRequestInitializer init, JsonFactory factory) {
		super("https://www.googleapis.com", "/tasks/v1/", transport, init, factory);
	}

	public class TasklistsOperations {
		public Call<TaskLists> list() { return new Call<TaskLists>(); }
		public Call<TaskList> get(String id) { return new Call<TaskList>(); }
		public Call<TaskList> insert(TaskList l) { return new Call<TaskList>(); }
		public Call<TaskList> update(String id, TaskList l) { return new Call<TaskList>(); }
		public Call<Void> delete(String id) { return new Call<Void>(); }
	}

	public class TasksOperations {
		public class Move extends Call<Task> {
			public String parent;
		}
		public Call<com.google.api.services.tasks.model.Tasks> list(String l) { return new Call<com.google.api.services.tasks.model.Tasks>(); }
		public Call<Task> get(String l, String id) { return new Call<Task>(); }
		public Call<Task> insert(String l, Task t) { return new Call<Task>(); }
		public Call<Task> update(String l, String id, Task t) { return new Call<Task>(); }
		public Call<Void> delete(String l, String id) { return new Call<Void>(); }
		public Move move(String l, String id) { return new Move(); }
	}
}
