/*
 * Holds the localized user-interface strings for the views package through Eclipse NLS. When the
 * class is first used, each public static String field is filled from the properties bundle named
 * by BUNDLE_NAME, by matching the field name to a key. Callers read the fields directly. For
 * example, LoginPenaltyShell uses LocalExtensionView_penalty_label as its dialog title and
 * LocalExtensionView_set_penalty_label as its button text. The class is never instantiated, and
 * all its state is these static fields, set once at load time.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	/**
	 * NLS resolves this base name through the class loader to messages.properties in this package,
	 * with locale variants such as messages_de.properties taking precedence for a matching locale.
	 */
	private static final String BUNDLE_NAME = "com.evleren.operatorpanel.localextensionplugin.views.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match its key in the bundle exactly as spelled, so renaming a field
	 * means renaming the key as well, or the lookup fails.
	 */
	public static String CallTable_cannot_transfer_calls_across_profiles_body;
	public static String CallTable_could_not_perform_action_title;
	public static String CallTable_hangup_tooltip;
	public static String CallTable_hold_tooltip;
	public static String CallTable_mute_tootip;
	public static String CallTable_park_tooltip;
	public static String CallTable_record_tooltip;
	public static String CallTable_unmute_tooltip;
	/**
	 * Strings for the multi-call box, grouped by the prefix before the underscore.
	 */
	public static String LocalExtensionMultiCallBox_cannot_transfer_calls_across_profiles_body;
	public static String LocalExtensionMultiCallBox_could_not_perform_action_title;
	public static String LocalExtensionMultiCallBox_cancel_label;
	public static String LocalExtensionMultiCallBox_clear_label;
	public static String LocalExtensionMultiCallBox_set_label;
	public static String LocalExtensionMultiCallBox_logged_off_status;
	public static String LocalExtensionMultiCallBox_availability_label;
	public static String LocalExtensionMultiCallBox_note_label;
	public static String LocalExtensionMultiCallBox_return_date_time_label;
	
	public static String LocalExtensionMultiCallBox_log_in_agent_tooltip;
	public static String LocalExtensionMultiCallBox_log_off_agent_tooltip;
	public static String LocalExtensionMultiCallBox_cell_phone_tooltip;
	public static String LocalExtensionMultiCallBox_voice_mail_tooltip;
	public static String LocalExtensionMultiCallBox_set_as_originating_extension_tooltip;
	
	public static String LocalExtensionMultiCallBox_availability_note_title;
	
	/**
	 * Strings for the single-call box. They parallel the multi-call ones but are separate keys, so
	 * each can be translated independently.
	 */
	public static String LocalExtensionSingleCallBox_availability_label;
	public static String LocalExtensionSingleCallBox_cancel_label;
	public static String LocalExtensionSingleCallBox_cannot_transfer_calls_across_profiles_body;
	public static String LocalExtensionSingleCallBox_cell_phone_tooltip;
	public static String LocalExtensionSingleCallBox_clear_label;
	public static String LocalExtensionSingleCallBox_could_not_perform_action_title;
	public static String LocalExtensionSingleCallBox_hangup_tooltip;
	public static String LocalExtensionSingleCallBox_hold_tooltip;
	public static String LocalExtensionSingleCallBox_log_in_agent_tooltip;
	public static String LocalExtensionSingleCallBox_log_off_agent_tooltip;
	public static String LocalExtensionSingleCallBox_turn_on_do_not_disturb_tooltip;
	public static String LocalExtensionSingleCallBox_turn_off_do_not_disturb_tooltip;
	public static String LocalExtensionSingleCallBox_logged_off_status;
	public static String LocalExtensionSingleCallBox_mute_tooltip;
	public static String LocalExtensionSingleCallBox_unmute_tooltip;
	public static String LocalExtensionSingleCallBox_note_label;
	public static String LocalExtensionSingleCallBox_park_tooltip;
	public static String LocalExtensionSingleCallBox_record_tooltip;
	public static String LocalExtensionSingleCallBox_return_date_time_label;
	public static String LocalExtensionSingleCallBox_set_as_originating_extension_tooltip;
	public static String LocalExtensionSingleCallBox_set_label;
	public static String LocalExtensionSingleCallBox_voice_mail_tooltip;
	public static String LocalExtensionSingleCallBox_available;
	
	static 
	{
		// Assigns every public static String field by reflection, including those declared after
		// this block. NLS gives any field whose key is missing a placeholder message instead of
		// leaving it null.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	private Messages(){}
	
	/**
	 * These fields come after the static block but still receive loaded values because they have
	 * no initializer. Adding an initializer such as = "" would run after the block and overwrite
	 * the loaded text.
	 */
	public static String LocalExtensionSingleCallBox_availability_note_title;
	public static String LocalExtensionSingleCallBox_extension_urls_lable;
	
	/**
	 * Strings for the main local-extension view and the dialogs it opens, such as the pause and
	 * penalty controls.
	 */
	public static String LocalExtensionView_call_label;
	public static String LocalExtensionView_detailed_view_lable;
	public static String LocalExtensionView_simple_view_label;
	public static String LocalExtensionView_set_status_for_all_local_extensions_label;
	public static String LocalExtensionView_queues_label;
	public static String LocalExtensionView_agents_label;
	public static String LocalExtensionView_spy_mute_label;
	public static String LocalExtensionView_spy_whisper_label;
	public static String LocalExtensionView_spy_barge_label;
	public static String LocalExtensionView_pause_label;
	public static String LocalExtensionView_pause_all_label;
	public static String LocalExtensionView_unpause_all_label;
	public static String LocalExtensionView_set_pause_reason_label;
	public static String LocalExtensionView_penalty_label;
	public static String LocalExtensionView_set_penalty_label;
}
