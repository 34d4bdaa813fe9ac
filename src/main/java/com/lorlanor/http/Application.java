/*
 * Holds a main method whose body performs no work when run.
 */
package com.lorlanor.http;

public class Application {

    public static void main(String[] args) {
    }
  
}
