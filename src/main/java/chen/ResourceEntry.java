/*
 * One index record: a name and its byte slice in the class data.
 */
package chen;

public final class ResourceEntry {
  public String name;
  public int offset;
  public int length;
}
