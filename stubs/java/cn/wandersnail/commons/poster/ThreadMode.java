// Stand-in for the unavailable commons-android library (cn.wandersnail.commons): thread choices for RunOn.
package cn.wandersnail.commons.poster;

/**
 * Thread choices for RunOn.
 */
public enum ThreadMode {
    MAIN
}
