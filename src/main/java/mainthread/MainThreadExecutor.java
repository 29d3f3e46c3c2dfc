package mainthread;

import java.util.concurrent.Executor;

/**
 * An {@link java.util.concurrent.Executor} that executes tasks on main thread.
 */
final class MainThreadExecutor implements Executor {

  final MainThreadHelper owner;

  MainThreadExecutor(MainThreadHelper owner) {
    this.owner = owner;
  }

  @Override
  public void execute(Runnable command) {
    // Always asynchronous: the command is queued on the main looper even when called from the main
    // thread.
    owner.postToMain(command);
  }
}
