package com.pribelor.elrerix.avatar.ui.main.event;

/**
 * EventBus event: clear the sticker that is set now.
 */
public class CleanEvent {
}
