/*
 * An empty class with no fields or behavior.
 */
package com.solsarex.zhifutong.entity

class InterestEntity
