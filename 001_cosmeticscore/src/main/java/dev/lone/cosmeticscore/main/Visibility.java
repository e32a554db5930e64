/*
 * Two states passed to Wardrobe.setVisibility to hide or re-show the cursor helmet.
 */
package dev.lone.cosmeticscore.main;

enum Visibility
{
    SHOW,
    HIDE,
    ;
}
