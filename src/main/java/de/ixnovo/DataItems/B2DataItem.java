package de.ixnovo.DataItems;

/**
 * Datensatz, der beim Schließen eines Kontexts an {@code B2SubCtrl.beforeRemoveContext} gereicht
 * wird. Der Rahmen kennt keinen eigenen Datensatz und reicht dort null.
 */
public interface B2DataItem {
}
