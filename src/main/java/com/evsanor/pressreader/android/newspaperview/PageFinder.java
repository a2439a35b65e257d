/*
 * Chooses neighbouring page items by geometry. findNearest keeps the items that lie in the
 * requested directions from a given item. It then picks one, preferring an item whose span
 * overlaps that item, then a smaller rectangle distance, then a better match of left or top edges.
 * findClosest returns the item nearest the top-left corner. Both use isOverlapping, which tests
 * whether two rectangles share a span on one axis, and distance, which measures the gap between
 * two rectangles.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class PageFinder {
    private final List<HotspotMarker> pages;

    public PageFinder(List<HotspotMarker> pages) {
        this.pages = pages;
    }

    /**
     * Compares the x spans when horizontal is true, else the y spans; up and down measure how far
     * each rectangle's far edge passes the other's near edge, and a negative value means the spans
     * are apart. Spans that only touch within one unit do not count: x spans 0..10 and 10..20 give
     * up 0 and down 20, so up<=1 differs from down<=1 and the result is false, while 0..10 and
     * 5..20 give 5 and 20 and return true.
     */
    private static boolean isOverlapping(boolean horizontal, RectF first, RectF second) {
        float up;
        float down;

        if (horizontal) {
            up = first.right - second.left;
            down = second.right - first.left;
        } else {
            up = first.bottom - second.top;
            down = second.bottom - first.top;
        }

        if (up < 0 || down < 0) {
            return false;
        }

        if (Math.abs(up - down) <= 1) {
            return true;
        }

        return (up <= 1) == (down <= 1);
    }

    /**
     * Returns 0 when the rectangles intersect or a target corner lies in source. Otherwise it
     * returns the straight gap when the spans overlap on one axis, else the shortest
     * corner-to-corner distance. Example: source 0,0,10,10 and target 5,20,15,30 share an x span,
     * and target.top 20 minus source.bottom 10 gives 10.
     */
    private static double distance(RectF source, RectF target)
    {
        boolean isWithin = false;

        if(!RectF.intersects(source, target))
        {
            for (PointF point : getCorners(target)) {
                if (source.contains(point.x, point.y)) {
                    isWithin = true;
                    break;
                }
            }
        }
        else
        {
            isWithin = true;
        }

        if(isWithin)
        {
            return 0;
        }

        // Overlapping x spans mean the rectangles are stacked vertically; if neither is strictly
        // beyond the other, control falls through to the later checks.
        if(isOverlapping(true, source, target))
        {
            if (source.top > target.bottom) {
                return source.top - target.bottom;
            } else if (target.top > source.bottom) {
                return target.top - source.bottom;
            }
        }

        if (isOverlapping(false, source, target)) {
            if (source.left > target.right) {
                return source.left - target.right;
            } else if (target.left > source.right) {
                return target.left - source.right;
            }
        }

        PointF[] targetPoints = getCorners(target);
        PointF[] sourcePoints = getCorners(source);

        // Zero doubles as "not set yet", so the first positive distance is taken as is and later
        // ones by minimum; a pair of coincident corners returns 0 at once.
        double closestDistance = 0;

        for (PointF sourcePoint : sourcePoints)
            for (PointF targetPoint : targetPoints) {
                double distance = Math.sqrt(Math.pow(sourcePoint.x - targetPoint.x, 2) + Math.pow(sourcePoint.y - targetPoint.y, 2));

                if (distance > 0) {
                    closestDistance = (closestDistance != 0) ? Math.min(distance, closestDistance) : distance;
                } else {
                    return 0d;
                }
            }

        return closestDistance;
    }

    private static PointF[] getCorners(RectF region) {
        return new PointF[] {
                new PointF(region.left, region.top),
                new PointF(region.right, region.top),
                new PointF(region.left, region.bottom),
                new PointF(region.right, region.bottom)
        };
    }

    /**
     * Returns null when no other item qualifies. An item qualifies if it fits any requested
     * direction: for right, its right edge is at least pageItem's and its left edge strictly past
     * it. The item itself is skipped by identity.
     */
    public final PageItem findNearest(PageItem pageItem, boolean left, boolean right, boolean up, boolean down) {
        List<PageItem> candidates = new ArrayList<PageItem>();
        for (PageItem item : pages) {
            if (item == pageItem) {
                continue;
            }

            boolean suits = false;
            if (right) {
                suits |= item.getBounds().right >= pageItem.getBounds().right
                        && item.getBounds().left > pageItem.getBounds().left;
            }

            if (left) {
                suits |= item.getBounds().right < pageItem.getBounds().right
                        && item.getBounds().left <= pageItem.getBounds().left;
            }

            if (up) {
                suits |= pageItem.getBounds().bottom >= item.getBounds().bottom
                        && pageItem.getBounds().top > item.getBounds().top;
            }

            if (down) {
                suits |= pageItem.getBounds().bottom <= item.getBounds().bottom
                        && pageItem.getBounds().top < item.getBounds().top;
            }

            if (suits) {
                candidates.add(item);
            }
        }

        PageItem closest = null;
        for (PageItem item : candidates) {
            // Moving up or down measures overlap on the x spans; moving left or right measures it
            // on the y spans.
            boolean horizontal = up || down;
            if (null == closest) {
                closest = item;
                continue;
            }

            boolean closestOverlap = isOverlapping(horizontal, closest.getBounds(), pageItem.getBounds());
            boolean candidateOverlap = isOverlapping(horizontal, item.getBounds(), pageItem.getBounds());
            // A candidate whose span overlaps pageItem beats one whose span does not, whatever the
            // distance.
            if (closestOverlap != candidateOverlap) {
                if (closestOverlap) {
                    continue;
                }
                closest = item;
            } else {
                double dist1 = distance(item.getBounds(), pageItem.getBounds());
                double dist2 = distance(closest.getBounds(), pageItem.getBounds());

                // Distances within one unit count as a tie. A candidate whose left edge (vertical
                // moves) or top edge (horizontal moves) lines up with pageItem's within one unit
                // wins. Otherwise the nearer edge wins, and equal offsets keep the current item.
                if (Math.abs(dist1 - dist2) <= 1) {
                    if (horizontal) {
                        if (Math.abs(pageItem.getBounds().left - item.getBounds().left) <= 1) {
                            closest = item; //new item is vertically aligned to pageItem
                            continue;
                        }
                    } else {
                        if (Math.abs(pageItem.getBounds().top - item.getBounds().top) <= 1) {
                            closest = item; //new item is horizontally aligned to pageItem
                            continue;
                        }
                    }

                    if (horizontal) {
                        if (Math.abs(closest.getBounds().left - pageItem.getBounds().left) <= Math.abs(item.getBounds().left - pageItem.getBounds().left)) {
                            continue; //already found item closer horizontally
                        }
                    } else {
                        if (Math.abs(closest.getBounds().top - pageItem.getBounds().top) <= Math.abs(item.getBounds().top - pageItem.getBounds().top)) {
                            continue; //already found item closer vertically
                        }
                    }

                    closest = item;
                } else {
                    // A candidate at distance 0 replaces the current item; otherwise it replaces
                    // it only when it is nearer, which here means nearer by more than one unit.
                    if (dist1 != 0 && (dist2 == 0 || dist1 > dist2)) {
                        continue;
                    } else {
                        closest = item;
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Measures each item against the unit rectangle at the origin; only a strictly smaller
     * distance replaces, so among equal distances the first item wins.
     */
    public final PageItem findClosest() {
        if (pages == null || pages.isEmpty()) {
            return null;
        }

        PageItem closest = null;
        double closestDistance = 0;
        for (PageItem item : pages) {
            RectF targetPoint = new RectF(0, 0, 1, 1);
            double distance = distance(item.getBounds(), targetPoint);
            if (closest == null || closestDistance > distance) {
                closest = item;
                closestDistance = distance;
            }
        }
        return closest;
    }
}
