/*
 * Contract for a view that changes what it displays according to a NO_DATA_TYPE.
 */
package cn.galnotia.draw.view.emptyview;

public interface EmptyStateView {
    void showType(NO_DATA_TYPE type);
}
