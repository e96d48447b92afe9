package jp.ne.tordavel.things.model;

/**
 * タスクフィルタ.
 * 
 *
 */
public class TaskFilter {

}
