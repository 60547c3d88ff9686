/*
 * Turns Base64 text into an Android Drawable. getDrawableFromBase64 decodes the text to bytes, has
 * BitmapFactory build a Bitmap from them, and wraps that Bitmap in a BitmapDrawable tied to the
 * given Resources. The class also holds one Base64 constant, exit, in the form that method reads.
 */
package com.dorrovio.sps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

public class Assets {
    /**
     * Base64 text with no line breaks, so the DEFAULT flag used below accepts it; nothing decodes
     * it until it is passed to getDrawableFromBase64.
     */
    public static final String exit = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAABvNJREFUeNrcWgtQVFUY/nehwNdIOhmUqCsq+GB84YPERlFSqTRobPGZkIoOMIhGmOID0pGHCL4AFRl8g5hGTogyKI7RA1fTNo1SZ02xsExRfGTy6P/vXB2495zLXV0cl3/mcC97zz3//+3532c1dXV10BxIC82EbC21kMbd2w0vHjjccdC9DocjDgdxSiWOChwmHGU4jDgMdcajZRbh/yyqhcI748UXh49WqxlVW1vnYJY6aDWV+E4R3hbiyEdQV58rEARA37be1sYmoLqmpq9FVMPG5iyulY23OQjI1ORAEMQMG612Zk1t7bCm0HVcuwTXzkAwWU0CBAG44CVMo9GE4js2TWm4yKMGeWzA2/UI6JLFgCAI+vYjcUxobK6brhN49HYF9+464V7X0VH43FReAWWmK2C8YALDuV+FexWUhyMRwZQ8MxAE4Y36G4P668Wb4+zYAXyHDwEfz4EwcnB/aNe2jeKaN29XwbHSH6Hwu1OQf+IHuFrxl5LtfIO8lyGYo08NhHYCF4rjgdC94QT6sSNg4pgRMKBn96dSo9O/XIDcw8WQU1AMpmt/KoFZqLQzXCCiTSTx1GnGhLEQ5D8Ohg9wt4hdnDhthMz9hyArr0BJzRbwbEYpIIaxQLg4vw5hk/0gZNL79E1ZzMDpC/Hs2wv6ubnA+t0H4NLVP6RTSJbLOOap3hFyseg5MqTeiUAkRc6FCSOHNaXTgrxjJbAgMU0GRvRmM1muWcsKdhQnWC6WdsJSIMhz8Yh4EC8pkUwkmxiQG00a9axgRzZB6iQlMtDlqdvMAkFeatby1bAp9yB3DvEinlISZdMrAqHcidIOlnciw5baxM8XTTA+NBpi0rZBYHSCKhC37lTB4nVb4dzFyzAndg0sWpvB81QCT+LNeBYg5nncHfFl5U7kYlneKSEzWwBDRN5mZNB8uHP3PhfEf4+qISp5M+w4WAiPqmuEz1Zl7IIpUSu4DoB4S0mU0VcJiA8r2FGcqE8Xfi+Hj5cmCgLVp+KTZ2CgPpgbtdP3fgV7MV7U0wHh7+78Iujx7jTmO8SbZGCQDxMI1ROUiktnU8SWBjtKMzIPHGIyvnjlGnjo58CRbw0NPk/NzoPwuA1w++49qXuBVi3sYRCmNSwi3iQDowQYJdZAsh3xYNUTlHawwA3q48pVoXsP/oUxwZ/Cln1fC/9//9N5WLM9lzv/nbc8YVd8NPc5SwZRVg8WEHdWAki5k5Ts7V6G0j1pEDDOW9GwZ8ckQfT6TPALX8oKcAJ5oR0sm/uR4jokA8nCIHcWEDfpLMpilRLAPQnREBU0SVGIlZt3QsWNm8xnvbt1gR2rPoNeLp0V1yAZPNiqx1QtWZChVLwxiouYBelLI8wOiB3aOcDnoUE8QwaVsuhYQBxZqqWGgie+B4fS4qCFnZ2q+T27doa0JRHgN8qLKkJV73BkcWQBkRn646JIDY31Ggyl2anwWvtXGp3b0t4O/EcPN2sHObI4NElfq083XaOGS3Tq/G9c922JBl2lLI8qrzBrseOGs0r1RAOigBqZlK56bY4slSwgspkq62qBKHeavmgVlBrV99tWZ+2FDxfEqJrLkaWCBUTWS6IIroau/3NLSASvXb9htkrkHjkOnlNChTWUiCOLiQWkjFUzUKNAiSqr7mIWmywUQ5hiy567dnGGgvR4aNOqJXcNivyU1lD9zmtWcOqXMhYQI2s7qduhRMnb98HhkpPc55GBehgzbBAYctKhR+eO3Hnl1/+GoZNDkN8Z2TOSgaNaRhYQA/VipTOpZcMtflauhdj07fDg4UPZs7atW8GKsKAnaQyBIDDeQ/pz13tUXQ3rdu0HNTKIshpkQKgrLjaUGxD1nXhb3qsrP7WY5OsNi2dPFTLbx0TqVZSRBEF+42TzX7K1FUCnRofL2kUkAyNpLKrfyZfGkUJWWUp9J145mhHzCTM4RgYGcEFujY2E2NBAWeSOj5gNTq+2b+gMkDengVeoVFjlU1dc+gY1z6jvxIwH/r5QuCXxiTG/2a837I5fDF07Oina1pLgabBt5ULhvq+rC2xaNh86OXWQ9bpyCopZpS7JmM8FQucTYmtf1mCg5hk+Ywo1euhATOtTBTuICZkBDm1aq3K908e/DcezUiBhfrDQ05KUswJPVveRZJSepcj6WmI7aAerk5ISFQLhUz/gClZ1776im+UROQtpwrl25xcwL36jbK547DBNeoYiy7VoAp1PUDNM+ow6gBQvePQ0IIikIIgH8ZL13FAm8ezEZE7vNwUv4c+rZfpYnTbu+ZLXMhU2CkGob5laYxO7+R8r1ANj/Qc99XcGrP3oTWIz1n0YKgFk3cfT0qAJ1v6DAQkg6/4JBweU9f6o5kWiZvN7rf8FGAAC5JEq4UewnQAAAABJRU5ErkJggg==";


    /**
     * The Resources argument sets the drawable's target density, so the same bytes can be drawn at
     * different sizes on screens of different density.
     */
    public static Drawable getDrawableFromBase64(Resources resources, String imageBase64) {
        // DEFAULT takes standard Base64 with or without line breaks; text that is not valid Base64
        // makes decode throw IllegalArgumentException, which is not caught here.
        byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
        // Decodes the whole array from offset 0; if the bytes are not an image format
        // BitmapFactory knows, it returns null instead of throwing, and that null is passed to the
        // next line as is.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        // A new drawable is built on every call, so each call decodes the text again.
        return new BitmapDrawable(resources, decodedByte);
    }
}
