package com.quasavo.lib.widget.pullrefresh;

/**
 * Contract for a pull-to-refresh loading view. It reports its state and content size and reacts to
 * the current pull distance.
 */
public interface ILoadingLayout {

  /**
   * States a loading layout moves through. NONE is the value before any gesture has happened.
   */
  public enum State {
    /**
     * Initial state
     */
    NONE,

    /**
     * When the UI is in a state which means that user is not interacting
     * with the Pull-to-Refresh function.
     */
    RESET,

    /**
     * When the UI is in a state which means that the user has pulled and
     * the app is adjusting the loading layout.
     */
    PULL_TO_REFRESH,

    /**
     * When the UI is in a state which means that the user has pulled passed
     * the threshold and needs to release to refresh.
     */
    RELEASE_TO_REFRESH,

    /**
     * When the UI is currently refreshing, caused by a pull gesture.
     */
    REFRESHING,

    /**
     * An UI state which means that the UI is currently loading.
     */
    @Deprecated
    LOADING,

    /*
     * No more data can load.
     */
    NO_MORE_DATA,;

  }

  /**
   * 根据当前状态，设置对应的显示信息
   *
   * @param state
   */
  void setState(State state);


  /**
   * 获取当前状态the current state.
   *
   * @return
   */
  State getState();

  /**
   * 除了onScrollChanged，有时候需要根据滑动的距离来做一些事情
   *
   * @param scrollDistance 当前滑动的距离
   */
  void onPull(float scrollDistance);

  /**
   * 获取内容视图，宽或者高,取决于方向
   *
   * @return
   */
  int getContentSize();

}
