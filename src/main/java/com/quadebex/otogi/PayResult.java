/*
 * Keeps only the resultStatus field of the raw answer, split at each semicolon; a null answer or a
 * field without braces leaves the status null.
 */
package com.quadebex.otogi;

/**
 * The answer of Alipay's PayTask.pay, given as "resultStatus={9000};memo={...};result={...}".
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String field : rawResult.split(";")) {
            if (field.startsWith("resultStatus=")) {
                resultStatus = valueBetweenBraces(field);
            }
        }
    }

    private static String valueBetweenBraces(String field) {
        int start = field.indexOf('{');
        int end = field.lastIndexOf('}');
        // For "resultStatus={9000}" start is 13 and end 18, so substring(14, 18) gives "9000".
        return start < 0 || end < start ? null : field.substring(start + 1, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
