package entities;

/**
 * One further setting an account descriptor lists ({@link nb.g_2}, under a readable name).
 */
public interface SettingEntry extends nb.g_2
{
}
