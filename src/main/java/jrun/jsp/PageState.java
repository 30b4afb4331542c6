package jrun.jsp;

import javax.servlet.Servlet;

/**
 * What the engine knows of one page: its class name, its dependency info, the loaded servlet and
 * the times of the last checks. It is also the lock for the page's translation and loading.
 */
class PageState {
  String className;
  String pagePath;
  PageDependencyInfo pdi;
  /**
   * The constructor leaves this unset, so it is null until the page is loaded. Both check times
   * start at 0.
   */
  Servlet servlet;
  long lastReloadCheck;
  long lastTranslationCheck;
  boolean translationLock;

  PageState(String className, String pagePath) {
    this.className = className;
    this.pagePath = pagePath;
  }
}
