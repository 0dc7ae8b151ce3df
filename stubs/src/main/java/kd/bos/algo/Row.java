// Stand-in for the platform's result row; here a row of an in-memory data set.
package kd.bos.algo;

/**
 * One row of a data set; fields are looked up ignoring case.
 */
public interface Row {
    Object get(String field);
}
