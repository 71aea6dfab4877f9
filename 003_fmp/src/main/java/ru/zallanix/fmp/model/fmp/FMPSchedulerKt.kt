package ru.zallanix.fmp.model.fmp
