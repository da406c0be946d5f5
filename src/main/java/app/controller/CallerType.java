/*
 * Names the two caller kinds; the dispatcher accepts only LC.
 */
package app.controller;

public enum CallerType
{
    LC, SDK
}
