/*
 * Stand-in for the host platform's search-click arguments of a list's filter container: the
 * event holding the values the user searched with.
 */
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
