package com.futuremind.recyclerviewfastscroll;

/** Stand-in for the fast-scroll library's interface (not served): the title of a list position. */
public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
