package com.alteren.osmobile.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date check and the Brazilian tax ids: CPF (11 digits) and CNPJ (14 digits), both with two check
 * digits. Punctuation is ignored.
 */
public class ValidateUtil {

    private static final int[] CPF_WEIGHTS = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final int[] CNPJ_WEIGHTS = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    public static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        return today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isValidCpf(String cpf) {
        return isValid(cpf, 11, CPF_WEIGHTS);
    }

    public static boolean isValidCnpj(String cnpj) {
        return isValid(cnpj, 14, CNPJ_WEIGHTS);
    }

    /**
     * Numbers made of one repeated digit pass the check digits but are not valid ids.
     */
    private static boolean isValid(String value, int length, int[] weights) {
        if (value == null) {
            return false;
        }
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.length() != length || digits.matches("(\\d)\\1*")) {
            return false;
        }
        int first = checkDigit(digits, length - 2, weights, 1);
        int second = checkDigit(digits, length - 1, weights, 0);
        return first == digits.charAt(length - 2) - '0' && second == digits.charAt(length - 1) - '0';
    }

    /**
     * Check digit over the first count digits, with the weights starting at weightOffset.
     */
    private static int checkDigit(String digits, int count, int[] weights, int weightOffset) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (digits.charAt(i) - '0') * weights[i + weightOffset];
        }
        int rest = sum % 11;
        return rest < 2 ? 0 : 11 - rest;
    }
}
