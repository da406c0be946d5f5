package di.graph;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import events.Event;
import events.EventHandler;
import events.Publisher;
import events.Subscriber;

/**
 * Event Bus, a simple Pub + Sub pattern to propagate events. 事件总线，一个简单的发布和订阅模式来传播事件。
 *
 *
 * The EventBus allows subscribers to express interest in an event or event type. Publishers can
 * directly publish Events or Objects to the Bus to be delivered to subscribers.
 * 事件总线允许订阅者表达对事件或事件类型的兴趣。发布者可以直接将事件或对象发布到总线以传递给订阅者。
 */
class EventBus implements Subscriber, Publisher {

  /**
   * The outer map is guarded by this. The inner maps are concurrent so publish can iterate a
   * handler set outside the lock while subscribe or unsubscribe change it.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers =
      new HashMap<>();
  private final Executor executor;
  /**
   * Stays non-null until drainQueue runs, and while set, published events are only queued. Once it
   * is null, publish dispatches directly.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  /***
   * Creates a new EventBus.
   * 创建一个新的 EventBus。
   * @param executor An executor to dispatch events to subscribers.
   *                 一个用于将事件 dispatch 给订阅者的执行器。
   */
  EventBus(Executor executor) {
    this.executor = executor;
  }

  /**
   * Returns a live view of the handler map, not a copy. Events are matched only by the exact type
   * key.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(
      Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> subscribers =
        this.subscribers.get(event.getType());

    return ((subscribers == null)
        ? Collections.emptySet()
        : subscribers.entrySet());
  }

  private static void dispatchEvent(
      final Map.Entry<EventHandler<Object>, Executor> entry,
      final Event<?> event) {
    entry.getKey().handle((Event<Object>) event);
  }

  /**
   * 订阅
   * @param type The type of event to which the given subscriber is interested. 给定订阅者感兴趣的活动类型。
   * @param executor The executor,任务执行器 Must not be null.
   * @param subscriber The subscriber. 订阅者. Must not be null.
   * @param <T> The type of event to which the given subscriber is interested.给定订阅者感兴趣的活动类型。
   */
  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> subscriber) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(executor);

    // Subscribing the same handler again for a type replaces its executor rather than adding a
    // second entry.
    if(!subscribers.containsKey(type)) {
      subscribers.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers =
        subscribers.get(type);
    handlers.put((EventHandler<Object>) subscriber, executor);
  }

  /**
   *  Dispatches the event to any subscribers that are registered with the event type. 将事件分派到注册了事件类型的任何订阅者。
   *
   * @param event The event to deliver.
   */
  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);

    synchronized (this) {
      // We keep a pending queue that lets us inform new Subscribers of pre-existing events. 我们保留一个 pending 队列，它让我们能够通知新订阅者预先存在的事件。
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Each handler runs on the executor it subscribed with. Events with no subscribers at this
    // point are dropped.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
      entry
          .getValue()
          .execute(
              () -> {
                dispatchEvent(entry, event);
              });
    }
  }


  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> subscriber) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(subscriber);

    if(!subscribers.containsKey(type)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers =
        subscribers.get(type);
    handlers.remove(subscriber);

    // Removing the empty entry keeps the outer map from holding types with no handlers.
    if (handlers.isEmpty()) {
      subscribers.remove(type);
    }
  }

  /**
   * Subscribes the handler to events of the given type, using the default executor.
   * 使用默认执行器为处理程序订阅给定类型的事件。
   * @param type The type of event to subscribe to. 要订阅的事件类型。
   * @param handler The handler to dispatch events to. 要分发事件的处理程序。
   */
  @Override
  public <T> void subscribe(
      Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, executor, handler);
  }

  /**
   * Notifies the EventBus to start dispatching to subscribers.
   * 通知 EventBus 开始向订阅者发送信息。
   */
  void drainQueue() {
    // we drain the pending events queue in the synchronized block, avoiding issues with
    // drainQueue being called twice concurrently.
    // 我们在同步块中耗尽 pending 事件队列，避免 drainQueue 同时被调用两次的问题。
    Queue<Event<?>> oldQueue = null;
    // Swapping the queue for null under the lock means a second call finds nothing to drain.
    // Events published after the swap dispatch directly and may reach handlers before the drained
    // ones.
    synchronized (this) {
      if (pendingEvents != null) {
        oldQueue = pendingEvents;
        pendingEvents = null;
      }
    }
    if (oldQueue != null) {
      for (Event<?> event : oldQueue) {
        publish(event);
      }
    }
  }



}
