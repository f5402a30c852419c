/*
 * Builds one log message in a single builder, and each append returns this so calls can be
 * chained. A labelled list is written as the label, ": " and the list's toString, so the array {a,
 * b} gives "Paths: [a, b]".
 */
package com.norvabex.util.logging;

import java.util.Arrays;
import java.util.Collection;

/**
 * Builds a log message from text and labelled lists of values.
 */
public class ToString {
   private final StringBuilder text = new StringBuilder();

   public ToString append(String value) {
      text.append(value);
      return this;
   }

   public ToString append(String label, Collection<?> values) {
      text.append(label).append(": ").append(values);
      return this;
   }

   public ToString append(String label, Object[] values) {
      return append(label, Arrays.asList(values));
   }

   @Override
   public String toString() {
      return text.toString();
   }
}
