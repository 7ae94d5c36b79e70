package jp.gr.java_conf.siranet.sky;

/**
 * One row of the search list: the category of the body (1 star ... 12 space station), its index in that category's
 * list, and its shown name, which is also what the list sorts and filters on.
 */
public class SearchEntry {
    int category;
    int index;
    String name;

    public SearchEntry(int category, int index, String name) {
        this.category = category;
        this.index = index;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
