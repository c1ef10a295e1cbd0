package com.ralletor.bg.core.server.utl;

import java.util.Vector;

/**
  This Vector implementation is sortable using a Compare interface object.
*/
  public class SortVector extends Vector
  {

// Interface
/**
  Get the comparisons.
*/
  public Compare getCompare()
    { return iCompare; }

/**
  Set the comparisons.
*/
  public void setCompare(Compare aCompare)
    { iCompare = aCompare; }

/**
  Set the maximum number for the quicksort approach.
  The default is 100.
*/
    public void SetMergeSortBoundary(int aMx)
      { iMergeSortBoundary = aMx; }

/**
  Sort the vector ascending: quicksort below the merge-sort boundary,
  merge-sort with quicksorted parts otherwise.
*/
    public synchronized void Sort()
      { int len= size();
        // iCompare must be set before sorting. The boundary only picks the top-level method;
        // MergeSort splits with its own fixed threshold of 100.
        if (len < iMergeSortBoundary)
          QuickSort();
        else
          MergeSort();
      }

/**
  Sort the vector ascending using the quicksort algorithm.
*/
  private synchronized void QuickSort()
    { Object[] arr= new Object[size()]; // Align to an array
      // Sorting works on a copy that is written back slot by slot; the size stays unchanged.
      copyInto(arr);
      QuickSort(arr, 0, arr.length-1); // Quicksort
      for (int i= 0; i < arr.length; ++i) // Push back
        setElementAt(arr[i], i);
    }

/**
  Sort the vector ascending using merge-sort.
*/
  private synchronized void MergeSort()
    { Object[] arr= new Object[size()]; // Align to an array
      copyInto(arr);
      MergeSort(arr, 0, arr.length-1); // Mergesort/quicksort
      for (int i= 0; i < arr.length; ++i) // Push back
        setElementAt(arr[i], i);
    }

/**
  Sort merge-sort-style.
    \n Parts of no more than 100 elements are sorted with quicksort.
*/
  private void MergeSort(Object[] arr, int aLo0, int aHi0)
    { int lo= aLo0; int hi= aHi0;
      Object T;
      int end_lo, start_hi;
      int mid;

      if (lo >= hi)
        return;

    // Divide into two halves and work them recursively
      mid= (lo+ hi) / 2;
      // Example: lo 0, hi 300 gives mid 150; both halves span more than 100, so both are
      // merge-sorted again.
      if (mid - lo > 100)
        MergeSort(arr, lo, mid); // Independent call
      else
        QuickSort(arr, lo, mid); // Independent call
      if (hi - mid > 100)
        MergeSort(arr, mid+1, hi); // Independent call
      else
        QuickSort(arr, mid+1, hi); // Independent call

    // Merge the halves
      end_lo= mid; start_hi= mid + 1;
      // Merges in place without a buffer. A smaller right element is moved to lo and the left run
      // is shifted one slot right.
      while ((lo <= end_lo) && (start_hi <= hi))
        if (iCompare.lessThan(arr[lo], arr[start_hi]))
          ++lo;
        else
          { T= arr[start_hi];
            for (int k= start_hi-1; k >= lo; --k)
              arr[k+1]= arr[k];
            arr[lo]= T;
            // end_lo moves up because the left run was shifted one slot.
            ++lo; ++end_lo; ++start_hi;
          }
    }

/**
  Sort with quicksort.
*/
  private void QuickSort(Object[] arr, int aLo0, int aHi0)
    { int lo= aLo0; int hi= aHi0;
      Object pivot, T;

      if (lo >= hi)
        return;

      // Two elements are ordered with a single comparison.
      if (lo == hi-1)
        { if (iCompare.lessThan(arr[hi], arr[lo]))
            { T= arr[lo]; arr[lo]= arr[hi]; arr[hi]= T; }
          return;
        }

    // Select pivot first
      pivot= arr[(lo+ hi) / 2];
      arr[(lo+ hi) / 2]= arr[hi];
      arr[hi]= pivot;

      while (lo < hi)
    /** Search forward from lo until an element is found that
        is greater than the pivot.         */
        { while (iCompare.lessThanOrEqual(arr[lo], pivot) && lo < hi) lo++;
     /** Search backward from hi until element is found that
        is less than the pivot.                 */
          while (iCompare.lessThanOrEqual(pivot, arr[hi]) && lo < hi) hi--;
     /** Swap elements arr[lo] and arr[hi]  */
          if (lo < hi)
            { T= arr[lo]; arr[lo]= arr[hi]; arr[hi]= T; }
        }
    /** Put the pivot in its final place              */
      arr[aHi0]= arr[hi]; arr[hi]= pivot;
    /** Recursive calls for both sides of the pivot */
      QuickSort(arr, aLo0, lo-1);
      QuickSort(arr, hi+1, aHi0);
    }


// Attributes
  private Compare iCompare; // Object that offers comparisons
  private int iMergeSortBoundary= 100; // Mergesort above and quicksort below

// Construction
  public SortVector(Compare aCompare)
    { iCompare= aCompare; }

  public SortVector(Compare aCompare, int aSize)
    { super(aSize);
      iCompare= aCompare;
    }
  }
