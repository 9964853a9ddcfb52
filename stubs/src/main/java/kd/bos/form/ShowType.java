package kd.bos.form;

/**
 * Stand-in for the platform's ways to show a form.
 */
public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InCurrentForm, InContainer, Floating, NonModal, NewTabPage
}
