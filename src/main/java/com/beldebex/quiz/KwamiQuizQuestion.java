/*
 * Carries one quiz prompt, its answer texts and the correct answer's index.
 */
package com.beldebex.quiz;

import java.util.List;

public record KwamiQuizQuestion(String prompt, List<String> options, int correctIndex) {
}
