/*
 * Stand-in: a small Google Tasks v1 server for this machine (Google's service is not reachable here).
 * Task lists and tasks are kept in memory and the REST calls of the Tasks client are answered as JSON:
 * ids, etags, RFC 3339 updated times, parent and position, deleted tasks (kept with deleted=true,
 * listed only with showDeleted=true), X-HTTP-Method-Override, and 401 without an Authorization header.
 * Start: java ... com.google.api.services.tasks.server.TasksServer PORT, then run the app with
 * -Dthings.tasks.server=http://127.0.0.1:PORT
 */
package com.google.api.services.tasks.server;

import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TasksServer implements HttpHandler {

	private static final String BASE = "/tasks/v1/";
	private static final JacksonFactory JSON = new JacksonFactory();

	private final Map<String, TaskList> lists = new LinkedHashMap<String, TaskList>();
	/** tasks of each list, in order (positions are the order among siblings) */
	private final Map<String, List<Task>> tasks = new LinkedHashMap<String, List<Task>>();
	private long seq;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, new TasksServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Google Tasks stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (override != null) {
			method = override;
		}
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (ex.getRequestURI().getRawQuery() != null) {
			for (String p : ex.getRequestURI().getRawQuery().split("&")) {
				String[] kv = p.split("=", 2);
				query.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String[] path = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
		String link = "http://" + ex.getRequestHeaders().getFirst("Host") + BASE;
		Object result;
		int status = 200;
		// Only the presence of an Authorization header is checked, while the public service also
		// rejects invalid or expired tokens.
		if (ex.getRequestHeaders().getFirst("Authorization") == null) {
			result = error(status = 401, "Login Required");
		} else {
			try {
				result = path[0].equals("users") ? lists(method, path, ex, link) : tasks(method, path, ex, query, link);
				if (result == null) {
					status = 204;
				}
			} catch (FileNotFoundException e) {
				result = error(status = 404, "Not Found");
			} catch (RuntimeException e) {
				result = error(status = 400, "Bad Request: " + e);
			}
		}
		byte[] body = result == null ? new byte[0] : JSON.toString(result).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** users/@me/lists[/{tasklist}] */
	private Object lists(String method, String[] path, HttpExchange ex, String link) throws IOException {
		if (path.length == 3) {
			if (method.equals("POST")) {
				TaskList list = read(ex, TaskList.class);
				list.id = "L" + (++seq);
				list.selfLink = link + "users/@me/lists/" + list.id;
				lists.put(list.id, touch(list));
				tasks.put(list.id, new ArrayList<Task>());
				return list;
			}
			TaskLists all = new TaskLists();
			all.items = new ArrayList<TaskList>(lists.values());
			return all;
		}
		TaskList list = lists.get(path[3]);
		if (list == null) {
			throw new FileNotFoundException();
		}
		if (method.equals("PUT")) {
			list.title = read(ex, TaskList.class).title;
			touch(list);
		} else if (method.equals("DELETE")) {
			lists.remove(list.id);
			tasks.remove(list.id);
			return null;
		}
		return list;
	}

	/** lists/{tasklist}/tasks[/{task}[/move]] */
	private Object tasks(String method, String[] path, HttpExchange ex, Map<String, String> query, String link)
			throws IOException {
		List<Task> all = tasks.get(path.length > 2 ? path[1] : null);
		if (all == null || !path[2].equals("tasks")) {
			throw new FileNotFoundException();
		}
		if (path.length == 3) {
			if (method.equals("POST")) {
				Task task = read(ex, Task.class);
				task.id = "T" + (++seq);
				task.selfLink = link + "lists/" + path[1] + "/tasks/" + task.id;
				task.parent = query.get("parent");
				task.deleted = null;
				if (task.status == null) {
					task.status = "needsAction";
				}
				// A new task always goes first among its siblings; any previous parameter, which
				// the public service honours on insert, is ignored.
				all.add(0, task);
				return output(all, touch(task));
			}
			Tasks list = new Tasks();
			list.items = new ArrayList<Task>();
			// Every matching task comes back in one response, while the public service pages
			// results with maxResults and nextPageToken.
			outline(all, null, list.items, "true".equals(query.get("showDeleted")));
			return list;
		}
		Task task = null;
		for (Task t : all) {
			if (t.id.equals(path[3])) {
				task = t;
			}
		}
		if (task == null) {
			throw new FileNotFoundException();
		}
		if (path.length == 5 && path[4].equals("move") && method.equals("POST")) {
			all.remove(task);
			// A move always puts the task first under its new parent, and the public service's
			// previous parameter is ignored here.
			all.add(0, task);
			task.parent = query.get("parent");
			touch(task);
		} else if (method.equals("PUT")) {
			Task in = read(ex, Task.class);
			task.title = in.title;
			task.notes = in.notes;
			task.due = in.due;
			task.status = in.status == null ? "needsAction" : in.status;
			task.completed = !"completed".equals(task.status) ? null
					: in.completed != null ? in.completed : now();
			touch(task);
		} else if (method.equals("DELETE")) {
			delete(all, task);
			return null;
		}
		return output(all, task);
	}

	/** the tasks under parent in outline order: each task followed by its subtasks */
	private void outline(List<Task> all, String parent, List<Task> out, boolean showDeleted) {
		for (Task t : all) {
			if (parent == null ? t.parent == null : parent.equals(t.parent)) {
				if (t.deleted == null || showDeleted) {
					out.add(output(all, t));
				}
				outline(all, t.id, out, showDeleted);
			}
		}
	}

	/** marks the task and its subtasks deleted */
	private void delete(List<Task> all, Task task) {
		task.deleted = Boolean.TRUE;
		touch(task);
		for (Task t : all) {
			if (task.id.equals(t.parent) && t.deleted == null) {
				delete(all, t);
			}
		}
	}

	/** the task with its position among its siblings */
	private Task output(List<Task> all, Task task) {
		int position = 0;
		for (Task t : all) {
			if (t == task) {
				break;
			}
			if (t.parent == null ? task.parent == null : t.parent.equals(task.parent)) {
				position++;
			}
		}
		task.position = String.format("%020d", position);
		return task;
	}

	private <T> T read(HttpExchange ex, Class<T> type) throws IOException {
		JsonParser parser = JSON.createJsonParser(ex.getRequestBody());
		parser.nextToken();
		return parser.parseAndClose(type, null);
	}

	private Task touch(Task task) {
		task.updated = now();
		task.etag = "\"" + (++seq) + "\"";
		return task;
	}

	/**
	 * Task lists get a new etag but no updated time, unlike tasks, whereas the public service's
	 * task list resource carries an updated timestamp.
	 */
	private TaskList touch(TaskList list) {
		list.etag = "\"" + (++seq) + "\"";
		return list;
	}

	private static String now() {
		return new DateTime(System.currentTimeMillis(), 0).toStringRfc3339();
	}

	private static Map<String, Object> error(int code, String message) {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", code);
		error.put("message", message);
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("error", error);
		return ret;
	}
}
