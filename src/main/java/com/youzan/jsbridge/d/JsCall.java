/*
 * Holds the name of a JavaScript function and the arguments to pass to it, both kept as given.
 */
package com.youzan.jsbridge.d;

public class JsCall {
  public String name;
  public Object[] args;

  public JsCall(String name, Object... args) {
    this.name = name;
    this.args = args;
  }
}
