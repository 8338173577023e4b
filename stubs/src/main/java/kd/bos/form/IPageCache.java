/*
 * Stand-in for the host platform's page cache: texts a screen keeps between requests.
 */
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);
}
