/*
 * Declares a view that takes a list of suggestion strings and a SMARTKeyboardService.
 */
package com.norletor.keyboard.interfaces;

import com.norletor.keyboard.SMARTKeyboardService;

import java.util.List;

public interface ICandidateView {

    void setSuggestions(List<String> suggestions);

    void setService(SMARTKeyboardService service);

}
