// Stand-in for an outside library that no registry serves.
package us.ihmc.admintool.common;

public interface Constants {
}
