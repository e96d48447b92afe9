/*
 * Stand-in: a small replacement for the 2011 Google Tasks v1 client library
 * (com.google.api.services.tasks), which is not served at the version this app was written for.
 * Only the members the app calls. Requests are built by the first commit's ApiClient, so that
 * google-api-client 1.4.1-beta does the HTTP, JSON, method override and access-token header.
 * The server is the system property "things.tasks.server" (default https://www.googleapis.com).
 */
package com.google.api.services.tasks;

import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;

public class Tasks extends ApiClient {

	public static final String DEFAULT_SERVER = "https://www.googleapis.com";

	public final TasklistsOperations tasklists = new TasklistsOperations();

	public final TasksOperations tasks = new TasksOperations();

	public Tasks(HttpTransport transport, HttpRequestInitializer httpRequestInitializer,
			JsonFactory jsonFactory) {
		// The server comes from system property things.tasks.server, falling back to
		// DEFAULT_SERVER; the public client library reads no such property.
		super(System.getProperty("things.tasks.server", DEFAULT_SERVER), "/tasks/v1/",
				transport, httpRequestInitializer, jsonFactory);
	}

	/** One call: its @Key fields fill the path template, the rest go to the query. */
	public class RemoteRequest<T> {
		private final HttpMethod method;
		private final String path;
		private final Object content;
		private final Class<T> resultType;

		RemoteRequest(HttpMethod method, String path, Object content, Class<T> resultType) {
			this.method = method;
			this.path = path;
			this.content = content;
			this.resultType = resultType;
		}

		public T execute() throws IOException {
			HttpRequest request = buildHttpRequest(method, path, this);
			if (content != null) {
				request.content = createSerializer(content);
			}
			request.addParser(jsonParser);
			HttpResponse response = request.execute();
			if (resultType == null) {
				response.ignore();
				return null;
			}
			return response.parseAs(resultType);
		}
	}

	public class TaskListRequest<T> extends RemoteRequest<T> {
		@Key public String tasklist;

		TaskListRequest(HttpMethod method, String path, String tasklist, Object content, Class<T> type) {
			super(method, path, content, type);
			this.tasklist = tasklist;
		}
	}

	public class TaskRequest<T> extends TaskListRequest<T> {
		@Key public String task;

		TaskRequest(HttpMethod method, String path, String tasklist, String task, Object content, Class<T> type) {
			super(method, path, tasklist, content, type);
			this.task = task;
		}
	}

	public class TasklistsOperations {
		private static final String ONE = "users/@me/lists/{tasklist}";

		public RemoteRequest<TaskLists> list() {
			return new RemoteRequest<TaskLists>(HttpMethod.GET, "users/@me/lists", null, TaskLists.class);
		}

		public RemoteRequest<TaskList> get(String tasklist) {
			return new TaskListRequest<TaskList>(HttpMethod.GET, ONE, tasklist, null, TaskList.class);
		}

		public RemoteRequest<TaskList> insert(TaskList content) {
			return new RemoteRequest<TaskList>(HttpMethod.POST, "users/@me/lists", content, TaskList.class);
		}

		public RemoteRequest<TaskList> update(String tasklist, TaskList content) {
			return new TaskListRequest<TaskList>(HttpMethod.PUT, ONE, tasklist, content, TaskList.class);
		}

		public RemoteRequest<Void> delete(String tasklist) {
			return new TaskListRequest<Void>(HttpMethod.DELETE, ONE, tasklist, null, null);
		}
	}

	public class TasksOperations {
		private static final String ALL = "lists/{tasklist}/tasks";
		private static final String ONE = ALL + "/{task}";

		public RemoteRequest<com.google.api.services.tasks.model.Tasks> list(String tasklist) {
			return new TaskListRequest<com.google.api.services.tasks.model.Tasks>(HttpMethod.GET, ALL,
					tasklist, null, com.google.api.services.tasks.model.Tasks.class);
		}

		public RemoteRequest<Task> get(String tasklist, String task) {
			return new TaskRequest<Task>(HttpMethod.GET, ONE, tasklist, task, null, Task.class);
		}

		public RemoteRequest<Task> insert(String tasklist, Task content) {
			return new TaskListRequest<Task>(HttpMethod.POST, ALL, tasklist, content, Task.class);
		}

		public RemoteRequest<Task> update(String tasklist, String task, Task content) {
			return new TaskRequest<Task>(HttpMethod.PUT, ONE, tasklist, task, content, Task.class);
		}

		public RemoteRequest<Void> delete(String tasklist, String task) {
			return new TaskRequest<Void>(HttpMethod.DELETE, ONE, tasklist, task, null, null);
		}

		public Move move(String tasklist, String task) {
			return new Move(tasklist, task);
		}

		/** Moves the task under {@link #parent} (top level when null). */
		public class Move extends TaskRequest<Task> {
			/**
			 * Only parent is offered here, while the public Tasks API's move also takes a previous
			 * parameter that places the task after a given sibling.
			 */
			@Key public String parent;

			Move(String tasklist, String task) {
				super(HttpMethod.POST, ONE + "/move", tasklist, task, null, Task.class);
			}
		}
	}
}
