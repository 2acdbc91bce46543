/*
 * Callbacks for a search field: opening, text edits, submitting and closing.
 */
package unnamed;

public interface SearchListener {
    void onSubmit(String query);

    void onSearchOpened();

    void onTextChanged(String text);

    void onSearchClosed();
}
